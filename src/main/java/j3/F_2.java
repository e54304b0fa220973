/*
 * Package-private callback set: m0_2 data, a bare signal, b0_2 status, or any Object.
 */
package j3;

import l4.b0_2;
import l4.m0_2;

interface F_2 {
    void a(m0_2 data);

    void b();

    void c(b0_2 status);

    void d(Object value);
}
