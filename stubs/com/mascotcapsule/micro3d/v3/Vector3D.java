// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public Vector3D(final int x, final int y, final int z) {
	}
}
