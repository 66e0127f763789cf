/*
 * A caller's pair of callbacks for learning whether a request succeeded or failed.
 */
package com.braletor.wallpadimap;

/** The caller's callbacks for a request's result. */
public interface RetProci {
	void ProcSuccess();
	void ProcError();
}
