/*
 * Subclasses the concurrent LinkedBlockingDeque and adds nothing, so it behaves just like it.
 */
package ch.ixvano.data.tools;

public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {
}
