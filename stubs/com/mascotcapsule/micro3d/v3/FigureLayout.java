// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	public final void setPerspective(final int near, final int far, final int angle) {
	}

	public final void setCenter(final int x, final int y) {
	}

	public final void setAffineTrans(final AffineTrans trans) {
	}
}
