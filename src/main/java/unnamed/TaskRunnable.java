/*
 * A runnable with two modes. Mode 0 resumes a handle on its dispatcher. Mode 1 is a worker for a
 * LimitedDispatcher that keeps running queued tasks on the current thread. The worker returns when
 * the queue is empty, or hands itself back to the target dispatcher once 16 tasks have run and the
 * target wants to dispatch.
 */
package unnamed;

public final class TaskRunnable implements Runnable {
    public final int mode;
    /**
     * Cast to ResumeDispatcher in mode 0 and to LimitedDispatcher in mode 1.
     */
    public TaskDispatcher owner;
    public Runnable task;

    public TaskRunnable(LimitedDispatcher owner, Runnable task) {
        this.mode = 1;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((ResumeHandle) this.task).resumeOn((ResumeDispatcher) this.owner);
                return;
            default:
                // An exception from one task is passed to handleException, so the worker keeps
                // draining the queue.
                LimitedDispatcher dispatcher = (LimitedDispatcher) this.owner;
                TaskDispatcher target = dispatcher.target;
                int i = 0;
                do {
                    try {
                        this.task.run();
                    } catch (Throwable th) {
                        AnimationUtil.handleException(EmptyContext.INSTANCE, th);
                    }
                    Runnable next = dispatcher.nextTask();
                    if (next == null) {
                        return;
                    }
                    // The next task is stored before the yield check. A redispatched worker
                    // therefore starts from the next task, without rerunning one it already ran.
                    this.task = next;
                    i++;
                    // After 16 tasks, hand the thread back if the target wants to dispatch.
                } while (i < 16 || !target.isDispatchNeeded(dispatcher));
                target.dispatch(dispatcher, this);
                return;
        }
    }

    /**
     * Mode 0 constructor. owner and task are left null and must be assigned before run.
     */
    public TaskRunnable() {
        this.mode = 0;
    }
}
