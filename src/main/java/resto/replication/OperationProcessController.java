/*
 * Tracks one long-running operation as a small state machine. start moves IDLE to IN_PROGRESS and
 * records the calling thread and start time; interrupt moves IN_PROGRESS to INTERRUPTED and
 * interrupts that thread; finish accepts IN_PROGRESS or INTERRUPTED and ends in FINISHED; reset
 * returns to IDLE from any state. Every read and write of the state happens under the shared
 * DataReplicator.LOCK, so these transitions are serialized with other holders of that lock. A
 * finished controller must be reset before it can start again.
 */
package resto.replication;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import resto.utils.Exceptions;

/**
 * Контроллер для операций
 */
public class OperationProcessController
{

    public enum State
    {IDLE, IN_PROGRESS, INTERRUPTED, FINISHED}

    private Thread executionThread;
    private Date startTime;
    private State state = State.IDLE;

    public void start()
    {
        // start must run on the thread doing the work, because that is the thread interrupt later
        // targets; a second start without reset fails in checkState.
        DataReplicator.LOCK.lock();
        try
        {
            checkState(State.IDLE);
            startTime = new Date();
            executionThread = Thread.currentThread();
            state = State.IN_PROGRESS;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public void reset()
    {
        DataReplicator.LOCK.lock();
        try
        {
            // startTime is not cleared here; the next start overwrites it.
            state = State.IDLE;
            executionThread = null;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public void interrupt()
    {
        DataReplicator.LOCK.lock();
        try
        {
            if (state == State.IN_PROGRESS)
            {
                state = State.INTERRUPTED;
                // Once interrupted, the thread reference is dropped, so later interrupt calls
                // change nothing and isInterrupted relies on the INTERRUPTED state.
                if (executionThread != null)
                {
                    executionThread.interrupt();
                    executionThread = null;
                }
            }
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public void finish()
    {
        DataReplicator.LOCK.lock();
        try
        {
            // Finishing from IDLE or FINISHED throws; from either accepted state the thread
            // reference is dropped.
            checkState(State.IN_PROGRESS, State.INTERRUPTED);
            executionThread = null;
            state = State.FINISHED;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    private void checkState(State... expectedStates)
    {
        List<State> stateList = Arrays.asList(expectedStates);
        if (!stateList.contains(state))
        {
            // The message lists the accepted states joined by commas, e.g. "Expected: IN_PROGRESS,
            // INTERRUPTED. Was: IDLE".
            throw Exceptions.illegalState("Expected: %s. Was: %s", stateList.stream().map(Object::toString).collect(Collectors.joining(", ")), state);
        }
    }

    public boolean isInterrupted()
    {
        DataReplicator.LOCK.lock();
        try
        {
            // Also true while IN_PROGRESS if the worker thread's interrupt flag was set from
            // elsewhere.
            return state == State.INTERRUPTED || (executionThread != null && executionThread.isInterrupted());
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public boolean isInProgress()
    {
        DataReplicator.LOCK.lock();
        try
        {
            return state == State.IN_PROGRESS;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public boolean isIdle()
    {
        DataReplicator.LOCK.lock();
        try
        {
            return state == State.IDLE;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    public Thread getExecutionThread()
    {
        DataReplicator.LOCK.lock();
        try
        {
            return executionThread;
        } finally
        {
            DataReplicator.LOCK.unlock();
        }
    }

    @Override
    public String toString()
    {
        if (isInProgress())
        {
            // Only the in-progress case shows the start time (time of day only) and the thread
            // name; otherwise the default Object text is returned.
            return String.format("Operation started at %s in thread %s", DateFormat.getTimeInstance().format(startTime), executionThread.getName());
        } else
        {
            return super.toString();
        }
    }
}
