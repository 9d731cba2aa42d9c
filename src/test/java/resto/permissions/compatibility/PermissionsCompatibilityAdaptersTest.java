/*
 * Builds stored User XML with chosen permission states and runs compatibility adapters on it. The
 * adapters run through AdapterApplicator upgraders and downgraders, or directly by calling
 * downgrade. The test checks which change ids report as applied and what permission map results.
 * Adapters are registered per entity name, and a set of change ids already applied makes the
 * applicator skip those adapters.
 */
package resto.permissions.compatibility;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.AdapterApplicator;
import resto.replication.conversion.ModelChangeAdapter;

/** Переименованные и удалённые права в сохранённых XML пользователей и ролей при обновлении и откате версии. */
public class PermissionsCompatibilityAdaptersTest {
    private static final String OLD = "CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF";
    private static final String NEW = "CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF";

    private static XMLValue user(String... permissionStates) {
        // Arguments alternate between permission name and state. For example, user("A", "ALLOW")
        // writes <k>A</k><v>ALLOW</v>. An odd count throws ArrayIndexOutOfBoundsException.
        StringBuilder xml = new StringBuilder("<User><name>u</name><permissions>");
        for (int i = 0; i < permissionStates.length; i += 2) {
            xml.append("<k>").append(permissionStates[i]).append("</k><v>").append(permissionStates[i + 1]).append("</v>");
        }
        return XMLValue.fromOuterXml(xml.append("</permissions></User>").toString());
    }

    private static Map<String, String> permissions(XMLValue entity) {
        // Flattens the XML map into plain strings so it can be compared with ImmutableMap. A
        // repeated key keeps its last value.
        Map<String, String> result = new HashMap<>();
        entity.getProperty("permissions").getMapValue().forEach((k, v) -> result.put(k.getStringValue(), v.getStringValue()));
        return result;
    }

    @Test
    public void upgradeAndDowngradeUser() {
        ModelChangeAdapter rename = new PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter();
        ModelChangeAdapter remove = new PermissionDeleteAndMoveFromBillBackCompatibilityAdapter();
        ListMultimap<String, ModelChangeAdapter> adapters = ArrayListMultimap.create();
        // Both adapters are registered for "User", rename first and then removal.
        adapters.putAll("User", Arrays.asList(rename, remove));
        XMLValue entity = user(OLD, "ALLOW", "CAN_DELETE_FROM_BILL", "ALLOW", "CAN_MOVE_FROM_BILL", "DENY", "CAN_EDIT", "DENY");

        // Nothing is marked as already applied, so both adapters run and report true.
        Map<String, Boolean> applied = AdapterApplicator.createUpgrader(adapters).apply(entity, "User", Collections.emptySet());
        assertEquals(ImmutableMap.of(rename.getChangeId(), true, remove.getChangeId(), true), applied);
        // The renamed permission keeps ALLOW, the two bill permissions are dropped whatever their
        // states, and CAN_EDIT is untouched.
        assertEquals(ImmutableMap.of(NEW, "ALLOW", "CAN_EDIT", "DENY"), permissions(entity));
        assertEquals("u", entity.getProperty("name").getStringValue());
        // With the removal's id marked as applied, only the rename is reported. It reports false
        // because the old name is already gone.
        assertEquals(ImmutableMap.of(rename.getChangeId(), false),
                AdapterApplicator.createUpgrader(adapters).apply(entity, "User", Collections.singleton(remove.getChangeId())));

        AdapterApplicator.createDowngrader(adapters).apply(entity, "User", Collections.emptySet());
        // The downgrade restores the old name with its state. The bill permissions the upgrade
        // removed do not come back.
        assertEquals(ImmutableMap.of(OLD, "ALLOW", "CAN_EDIT", "DENY"), permissions(entity));
    }

    @Test
    public void removedPermissionCopiedOnDowngrade() {
        XMLValue entity = user("CAN_EDIT", "DENY");
        // The instance initializer registers copies. On downgrade, CAN_EDIT's state is copied to
        // both X and Y.
        RemovedPermissionsCompatibilityAdapter copying = new RemovedPermissionsCompatibilityAdapter(ImmutableSet.of("X", "Y")) {
            { copyOnDowngrade("CAN_EDIT", "X"); copyOnDowngrade("CAN_EDIT", "Y"); }

            @NotNull
            @Override
            public String getChangeId() {
                return "test";
            }
        };
        // downgrade returns true here, with X and Y added to the map.
        assertTrue(copying.downgrade(entity));
        assertEquals(ImmutableMap.of("CAN_EDIT", "DENY", "X", "DENY", "Y", "DENY"), permissions(entity));
    }
}
