package resto.utils.deadlock;

/**
 * Объект-монитор для synchronized, регистрируемый в {@link DeadlockManager}.
 */
public interface LockObject {
}
