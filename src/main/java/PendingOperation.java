/**
 * An operation that a task waits on; BaseTask clears it when the task
 * is left.
 */
final class PendingOperation {
}
