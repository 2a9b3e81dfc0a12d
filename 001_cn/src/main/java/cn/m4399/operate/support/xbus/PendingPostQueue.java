/*
 * A singly linked queue used by both posters: offer appends at the tail, and poll removes from the
 * head.
 */
package cn.m4399.operate.support.xbus;

/**
 * A thread-safe FIFO of pending posts, linked through PendingPost.next.
 */
final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void offer(PendingPost post) {
        if (tail != null) {
            tail.next = post;
        } else {
            head = post;
        }
        tail = post;
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost post = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                // Clearing tail when the last post leaves makes the next offer set head again;
                // poll returns null on an empty queue.
                tail = null;
            }
        }
        return post;
    }
}
