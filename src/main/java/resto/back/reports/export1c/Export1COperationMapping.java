/*
 * Value holder for a 1C posting rule: the debit and credit account codes as strings, such as
 * "41.2" and "60.1"; the no-argument constructor leaves both null.
 */
package resto.back.reports.export1c;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class Export1COperationMapping {
    private String accountDebit, accountCredit;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Export1COperationMapping() {
    }

    public Export1COperationMapping(String accountDebit, String accountCredit) {
        this.accountDebit = accountDebit;
        this.accountCredit = accountCredit;
    }

    public String getAccountDebit() {
        return accountDebit;
    }

    public String getAccountCredit() {
        return accountCredit;
    }
}
