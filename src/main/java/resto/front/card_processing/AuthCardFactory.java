package resto.front.card_processing;

import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.front.card.Card;

/**
 * Фабрика для создания AuthCard по номеру карты.
 * Ищет сотрудника по номеру карты авторизации.
 * Номер 2ой дорожки считается номером карты авторизации.
 */
public class AuthCardFactory implements CardFactory {

	@Nullable
	@Override
	public BaseCard parse(MagnetTrackData trackData) {

		// Пробуем только если есть вторая и не более чем вторая дорожка
		if (trackData.getTrack2() == null || trackData.getTrack1() != null || trackData.getTrack3() != null)
			return null;

		// Ищем по номеру пользователя

		String number = trackData.getTrack2();

		// The first matching user wins, so if several non-deleted users share this slip, the order
		// returned by getAll decides which one authorizes.
		User resultUser = null;

		for (User user : RestoServiceLocator.get(EntityManager.class).getAll(User.class)) {

			Card authCard = user.getAuthCard();
			if (authCard == null || !number.equals(authCard.getSlip()) || user.isDeleted())
				continue;

			if (user.getDeactivationDate() == null) { // нет даты дезактивации, авторизация разрешена
				resultUser = user;
				break;
			} else if (user.getActivationDate() != null &&  // есть даты активации и дезактивации и
					user.getActivationDate().toDate().after(user.getDeactivationDate().toDate()) && // сотрудник уже активировался после даты дезактивации
					new Date().after(user.getActivationDate().toDate())) { // сейчас пора активировать сотрудника
				resultUser = user;
				break;
			} else { // есть дата дезактивации, но нет или не верны даты активации
				// A user with a deactivation date can still log in by card until one day after
				// that moment; for example, deactivated at 10:00 on the 5th means allowed until
				// 10:00 on the 6th.
				Date lastDayCanLogin = new DateTime(user.getDeactivationDate().toDate()).plusDays(1).toDate(); // последний день, когда данный пользователь может авторизоваться картой
				if (!new Date().after(lastDayCanLogin)) {
					resultUser = user;
					break;
				}
			}
		}

		// Null means this factory does not recognize the card, which lets another factory try the
		// same track data.
		return resultUser == null ? null : new AuthCard(resultUser);
	}
}
