/*
 * Holds the list of check results for one run together with the CRM id the run used.
 */
package resto.iikobiz.testConnection;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class ConnectionTestDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ArrayList<ConnectionTest> connectionTests = Lists.newArrayList();

    /*
    CrmId отправляется в iiko.Net для работы с iiko.Biz и его сервисами
     */
    @Nullable
    private String crmId;

    public ConnectionTestDto() { }

    /**
     * crmId may be null; the no-argument constructor also leaves it null.
     */
    public ConnectionTestDto(@Nullable String crmId) {
        this.crmId = crmId;
    }

    /**
     * Returns the field itself, not a copy, so callers add results to it directly.
     */
    @org.jetbrains.annotations.NotNull
    public ArrayList<ConnectionTest> getTests() {
        return connectionTests;
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }
}
