package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;

/**
 * Implementers must return a register; the getter is annotated not null.
 */
public interface WithEgaisRegister {

    /**
     * В какой регистр ЕГАИС будет отправлен документ
     */
	@NotNull
    EgaisRegister getEgaisRegister();
}
