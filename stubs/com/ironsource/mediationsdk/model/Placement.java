// Stand-in for the IronSource SDK (com.ironsource.mediationsdk): only the members this project calls.
package com.ironsource.mediationsdk.model;

// The placement a video was shown for; the project never reads its contents.
public final class Placement {
}
