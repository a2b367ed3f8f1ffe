// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public final void setIdentity() {
	}

	public final void rotationX(final int angle) {
	}

	public final void rotationY(final int angle) {
	}

	public final void rotationZ(final int angle) {
	}

	public final void mul(final AffineTrans right) {
	}

	public final void mul(final AffineTrans left, final AffineTrans right) {
	}

	public final void lookAt(final Vector3D position, final Vector3D look, final Vector3D up) {
	}
}
