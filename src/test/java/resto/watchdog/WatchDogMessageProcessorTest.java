package resto.watchdog;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import resto.front.User;

/** Сторож: последний результат проверки и интервал, с которым о нём оповещается каждый пользователь. */
public class WatchDogMessageProcessorTest {
    private static final CheckResult DISK = new CheckResult(ProblemSeverity.ERROR, "disk");

    private static class Checker extends AbstractWatchDogChecker {
        CheckResult next;

        public CheckResult performCheck() {
            return next;
        }
    }

    @Test
    public void notifyInterval() {
        Checker checker = new Checker();
        WatchDogMessageProcessor processor = new WatchDogMessageProcessor(checker, 300);
        // Пользователи без идентификатора различаются как объекты, и загрузчик сущностей им не нужен.
        User ann = new User() { };
        User bob = new User() { };
        assertSame(CheckResult.SUCCESS, processor.getNextResultForUser(ann, new Date(0)));

        checker.next = DISK;
        assertSame(DISK, processor.performCheck());
        assertEquals("Checker", DISK.getCheckerId());
        assertSame(DISK, processor.getNextResultForUser(ann, new Date(0)));
        assertSame(CheckResult.SUCCESS, processor.getNextResultForUser(ann, new Date(299_999)));
        assertSame(DISK, processor.getNextResultForUser(bob, new Date(299_999)));
        assertSame(DISK, processor.getNextResultForUser(ann, new Date(300_000)));

        // Другой результат сбрасывает отметки об оповещении.
        CheckResult memory = new CheckResult(ProblemSeverity.WARNING, "memory");
        processor.setLastResult(memory);
        assertSame(memory, processor.getNextResultForUser(ann, new Date(300_001)));

        checker.next = null;
        assertTrue(processor.performCheck().isSuccess());
        assertEquals("Checker", processor.getLastResult().getCheckerId());

        // Успех другой проверки не меняет идентификатор в этом результате.
        new WatchDogMessageProcessor(new SelfDiagnosticChecker(true), 300).performCheck();
        assertEquals("Checker", processor.getLastResult().getCheckerId());
    }

    @Test
    public void selfDiagnosticSuccessBeforeFirstResult() {
        CheckResult first = new SelfDiagnosticWatchDogMessageProcessor(new Checker(), 300).getLastResult();
        new SelfDiagnosticWatchDogMessageProcessor(new SelfDiagnosticChecker(true), 300).getLastResult();
        // у каждого процессора свой результат: чужой идентификатор проверки в нём не появляется
        assertTrue(first.isSuccess());
        assertEquals("Checker", first.getCheckerId());
    }
}
