/*
 * Runs the after-load step of old upgrade scripts. It creates a context with a null JDBC
 * connection and hands it directly to the processor, with no surrounding session block.
 */
package resto.db.upgrade;

import resto.db.ResultProcessor;

public abstract class AfterLoadUpgradeScriptRunner extends OldUpgradeScriptRunner {

    protected AfterLoadUpgradeScriptRunner() {
        super("afterLoadEntities");
    }

    @Override public void runWithContextCreation(ResultProcessor<UpgradeScriptContext> processor)
            throws Exception
    {
        UpgradeScriptContext context = createContext(null);
        processor.process(context);
    }

}
