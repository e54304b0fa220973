/*
 * Declares one callback method that takes a b0_2 value passed as connectivityState.
 */
package j3;

import l4.b0_2;

public interface E_2 {
    void a(b0_2 connectivityState);
}
