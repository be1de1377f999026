// Stand-in for the cross-promotion SDK's exit-ad listener: told when the user may leave the app.
package com.bsoft.core;

/**
 * Called once the exit ad is done (or there was none), so the host can finish.
 */
public interface n {

    void a();
}
