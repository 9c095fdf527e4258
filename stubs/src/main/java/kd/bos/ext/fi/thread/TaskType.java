/* Stand-in for the platform's kinds of background task of the finance applications. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_TRIP_TASK, ER_LOG_TASK
}
