/*
 * Tracks nested progress as a stack of levels. Each start pushes a level with the given step
 * count, doStep advances only the innermost level, and finish pops it. getProgress folds all
 * levels into one fraction. Every public method synchronizes on the monitor, and listeners are
 * called while that lock is held: with the combined value after a step, 0 after start and 1.0
 * after finish.
 */
package resto.replication.importer.generator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;

import resto.utils.Exceptions;

public class ProgressMonitor implements Progress {
    /**
     * The bottom element is the outermost level and the top is the one currently being stepped.
     */
    private Stack<Progress> progressStack = new Stack<>();
    /**
     * A set, so adding the same listener twice keeps one entry and addListener returns false.
     */
    private Collection<ProgressListener> listeners = new HashSet<>();


    @Override
    public synchronized double getProgress() {
        double result = 0;
        double weidth = 1;
        for (Progress progress : progressStack) {
            result += weidth * progress.getProgress();
            weidth /= progress.getTotalSteps();
        }
        return result;
    }

    @Override
    public synchronized void doStep() {
        Progress progress = progressStack.peek();
        if (progress != null) {
            progress.doStep();
            notifyListeners(getProgress());
        }
    }

    @Override
    public synchronized int getCurrentStep() {
        if (!progressStack.isEmpty()) {
            // Reports the outermost level, not the one being stepped.
            return progressStack.get(0).getCurrentStep();
        }
        throw Exceptions.illegalState("Progress not ready.");
    }

    @Override
    public synchronized void start(int steps) {
        // Each start nests a fresh level under the current one, and it must be matched by a
        // finish.
        Progress subProgress = new ProgressMonitor.SubProgress();
        progressStack.push(subProgress);
        subProgress.start(steps);
        // Listeners get 0 here, not the combined value, even when outer levels have already
        // advanced.
        notifyListeners(0);
    }

    @Override
    public synchronized void finish() {
        Progress subProgress = progressStack.pop();
        if (subProgress != null) {
            subProgress.finish();
            notifyListeners(1.0);
        } else {
            throw Exceptions.illegalState("No started progress to finish.");
        }
    }

    @Override
    public synchronized int getTotalSteps() {
        if (!progressStack.isEmpty()) {
            return progressStack.get(0).getTotalSteps();
        }
        throw Exceptions.illegalState("Progress not ready.");
    }

    public synchronized boolean addListener(ProgressListener listener) {
        return listeners.add(listener);
    }

    public synchronized boolean removeListener(ProgressListener listener) {
        return listeners.remove(listener);
    }

    private void notifyListeners(double progress) {
        for (ProgressListener listener : listeners) {
            listener.progressChanged(progress);
        }
    }

    /**
     * One level of progress, counting finished steps up to its total.
     */
    private static class SubProgress implements Progress {
        int totalSteps;
        int doneSteps;

        @Override
        public double getProgress() {
            return ((double) doneSteps) / totalSteps;
        }

        @Override
        public void doStep() {
            // Extra steps past the total are ignored, so the fraction stays at or below 1.
            if (doneSteps < totalSteps) doneSteps++;
        }

        @Override
        public void start(int steps) {
            totalSteps = steps;
            doneSteps = 0;
        }

        @Override
        public void finish() {
            doneSteps = totalSteps;
        }

        @Override
        public int getTotalSteps() {
            return totalSteps;
        }

        @Override
        public int getCurrentStep() {
            // Returns the one-based step in progress: with 2 of 5 done it reports 3, and once all
            // 5 are done it stays at 5.
            return doneSteps < totalSteps ? doneSteps + 1 : totalSteps;
        }
    }
}
