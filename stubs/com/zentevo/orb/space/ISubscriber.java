/* Stand-in for the framework that hosts the ActivePages service. */
package com.zentevo.orb.space;

/**
 * The handle that Channel.subscribe gives and Channel.unSubscribe takes.
 */
public interface ISubscriber {
}
