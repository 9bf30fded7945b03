package com.solvefen;

/**
 * Thread that runs the update on its UpdateTask, choosing the argument from the task's mode.
 */
class UpdateWorker extends Thread {
    final UpdateTask updater;

    UpdateWorker(UpdateTask updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        // In auto mode the update starts only when pending is set, with false; any other mode
        // always starts it with true.
        if (updater.mode == ModeCode.modeAuto) {
            if (updater.pending) {
                updater.startUpdate(false);
            }
        } else {
            updater.startUpdate(true);
        }
    }
}
