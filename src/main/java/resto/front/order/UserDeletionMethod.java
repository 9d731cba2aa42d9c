package resto.front.order;

import resto.config.Group;
import resto.db.DataClass;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Способ удаления от имени пользователя.
 */
@DataClass
public class UserDeletionMethod extends OrderDeletionMethod {

    /**
     * Пользователь, с которым было произведено удаление.
     */
    private User user;

    /**
     * Группа, с которой было произведено удаление.
     */
    private Group group;

    protected UserDeletionMethod() {
    }

    UserDeletionMethod(User user, Group group) {
        // The id is derived from the user id with a "_dm" suffix, so every deletion by the same
        // user shares one method id.
        super(user.getId() + "_dm",
                String.format(LocalizationUtil.getMessage(RestoServerResources.WriteOffDueTo), user.getName()),
                true);

        this.user = user;
        this.group = group;
    }
}
