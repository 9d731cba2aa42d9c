/*
 * Holds three independent flags marking a user as supplier, client or employee, and can render
 * them as a JavaScript object literal.
 */
package resto.back.employees;

import resto.db.DataClass;

@DataClass
public class UserMask {

    private boolean supplier, client, employee;

    protected UserMask() {
    }

    public UserMask(
            boolean supplier,
            boolean client,
            boolean employee
    ) {
        this.supplier = supplier;
        this.client = client;
        this.employee = employee;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public boolean isClient() {
        return client;
    }

    public boolean isEmployee() {
        return employee;
    }


    /**
     * Возвращает текстовое описание в виде js-объекта
     *
     * @return null-объект или js-объект с полями supplier, client, employee
     */
    public static String toJS(UserMask mask) {
        // A null mask becomes the literal null, so the result is always a valid JS value.
        if (mask == null) return "null";
         // Example: new UserMask(true, false, true) gives {supplier: true, client: false,
         // employee: true}; keys are unquoted, so this is JS syntax, not strict JSON.
         return "{supplier: " + mask.supplier + ", "
                 + "client: " + mask.client + ", "
                 + "employee: " + mask.employee + "}";
    }
}
