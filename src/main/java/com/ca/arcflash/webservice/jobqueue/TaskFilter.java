/*
 * Predicate that removeWaitingJob uses to choose the waiting tasks to remove.
 */
package com.ca.arcflash.webservice.jobqueue;

public interface TaskFilter<T extends LocalJobQueueTask<?>> {
public boolean isMatch(T jobTask);
}
