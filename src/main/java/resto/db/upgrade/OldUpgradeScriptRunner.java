/*
 * Restricts an upgrade step to OldUpgradeScript instances. runScripts filters its input by type
 * before the base loop runs, and run casts each script before handing it to the subclass's runOld.
 */
package resto.db.upgrade;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

/**
 * Runs only the scripts that are {@link OldUpgradeScript} instances.
 */
public abstract class OldUpgradeScriptRunner extends UpgradeScriptRunner {

    protected OldUpgradeScriptRunner(String stepDescription) {
        super(stepDescription);
    }

    @Override
    public final void run(UpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
        runOld((OldUpgradeScript) upgradeScript, context);
    }

    protected abstract void runOld(OldUpgradeScript upgradeScript,
                                   UpgradeScriptContext context) throws Exception;

    @Override
    public void runScripts(Iterable<? extends UpgradeScript> scripts) {
        // This filter is what makes the cast in run succeed. If no script matches, the base method
        // logs that no scripts were found and returns.
        final Iterable<? extends UpgradeScript> oldUpgradeScripts =
                Iterables.filter(scripts, Predicates.instanceOf(OldUpgradeScript.class));
        super.runScripts(oldUpgradeScripts);
    }
}
