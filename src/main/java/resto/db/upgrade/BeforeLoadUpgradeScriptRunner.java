/*
 * Runs the before-load step of old upgrade scripts inside HibernateSession.exec. The context is
 * built on that session's JDBC connection, and the processor runs while the session is open.
 */
package resto.db.upgrade;

import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;

public abstract class BeforeLoadUpgradeScriptRunner extends OldUpgradeScriptRunner {

    protected BeforeLoadUpgradeScriptRunner() {
        super("beforeLoadEntities");
    }

    @Override
    public void runWithContextCreation(
            final ResultProcessor<UpgradeScriptContext> processor) throws Exception
    {
        HibernateSession.exec(() -> {
            UpgradeScriptContext context = createContext(HibernateSession.getJDBCConnection());
            processor.process(context);
        });
    }

}
