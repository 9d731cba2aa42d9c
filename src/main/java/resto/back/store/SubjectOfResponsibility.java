package resto.back.store;

import java.util.Set;

import resto.front.User;

/**
 * Объект, для которого поддерживается список ответственных лиц.
 */
public interface SubjectOfResponsibility {

    /**
     * Список ответственных лиц.
     */
    Set<User> getResponsibleUsers();

    /**
     * Добавляет ответственное лицо.
     * @param responsibleUser - ответственное лицо.
     */
    void addResponsibleUser(User responsibleUser);
}
