/*
 * Holds the upgrade scripts in run order plus an optional migration script. The list is copied and
 * wrapped as unmodifiable on construction, so later changes to the caller's list have no effect.
 * validateIdUniqueness checks only the ordinary scripts; the migration script's id is not part of
 * that check.
 */
package resto.db.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Скрипты обновления в порядке выполнения и необязательный скрипт переноса данных,
 * выполняемый перед ними.
 */
public class UpgradeScriptsConfiguration {

    private final List<UpgradeScript> upgradeScripts;
    @Nullable
    private final UpgradeScript migrationScript;

    public UpgradeScriptsConfiguration(List<UpgradeScript> upgradeScripts) {
        this(upgradeScripts, null);
    }

    public UpgradeScriptsConfiguration(List<UpgradeScript> upgradeScripts, @Nullable UpgradeScript migrationScript) {
        // Copying before wrapping detaches the stored list from the argument.
        this.upgradeScripts = Collections.unmodifiableList(new ArrayList<>(upgradeScripts));
        this.migrationScript = migrationScript;
    }

    public List<UpgradeScript> getUpgradeScripts() {
        return upgradeScripts;
    }

    @Nullable
    public UpgradeScript getMigrationScript() {
        return migrationScript;
    }

    /** Id скриптов не должны повторяться: по ним отмечаются выполненные. */
    public void validateIdUniqueness() {
        final Set<String> ids = new HashSet<>();
        for (UpgradeScript script : upgradeScripts) {
            // Set.add returns false on the second occurrence, so the first repeat in list order is
            // reported; for ids [A, B, A] the check fails at the third script.
            if (!ids.add(script.getId())) {
                throw RestoException.format("Duplicate upgrade script id: %s", script.getId());
            }
        }
    }
}
