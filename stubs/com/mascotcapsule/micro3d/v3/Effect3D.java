// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public final void setShadingType(final int shading) {
	}

	public final void setLight(final Light light) {
	}
}
