/*
 * Result callbacks that ResultDispatcher.dispatch chooses among by reply code.
 */
package com.mob.analysdk.webs;

public interface ServiceResultServlet {
    void callNormal();

    void callCircle();

    void onceReturn();
}
