package resto.customer.address;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

/**
 * Улица
 */
public class Street {
	/** Идентификатор улицы */
	@NotNull
	private final UUID id;
	/** Имя улицы */
	@NotNull
	private final String name;
	/** Город, которому принадлежит улица */
	@NotNull
	private final UUID cityId;
	/** Удален */
	private final boolean deleted;
	/** Идентификатор классификатора */
	@Nullable
	private final String classifierId;
	/** Ревизия */
	private final int externalRevision;

	/** Конструктор без аргументов */
	@ConstructorWithoutArgs
	protected Street() {
		// This constructor is only for the persistence layer, so the non-null fields hold null
		// until it fills them.
		this.id = null;
		this.name = null;
		this.cityId = null;
		this.classifierId = null;
		this.deleted = false;
		this.externalRevision = 0;
	}

	/** Конструктор */
	public Street(@NotNull resto.front.address.Street street) {
		this.name = street.getName();
		// A street with no city gets a null city id, even though the field and getter are marked
		// not null.
		this.cityId = street.getCity() != null ? street.getCity().getId().toUUID() : null;
		this.id = street.getId().toUUID();
		this.classifierId = street.getExternalId();
		this.deleted = street.isDeleted();
		// The revision is stored but no getter exposes it.
		this.externalRevision = street.getRevision();
	}

	/** Идентификатор улицы */
	@NotNull
	public UUID getId() {
		return id;
	}

	/** Имя улицы */
	@NotNull
	public String getName() {
		return name;
	}

	/** Идентификатор города, которому принадлежит улица */
	@NotNull
	public UUID getCityId() {
		return cityId;
	}

	/** Признак удаленности улицы */
	public boolean isDeleted() {
		return deleted;
	}

	/** Идентификатор классификатора */
	@Nullable
	public String getClassifierId() {
		return classifierId;
	}
}
