/*
 * ReceivingSubsystem with hooks for package replacement, data from other parties and capabilities,
 * all empty by default; by default it also reports no package and is not the leader.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

public class DiscoverableSubsystem extends ReceivingSubsystem {
	public DiscoverableSubsystem(Context context, String name) {
		super(context, name);
	}

	public void onPackageReplaced() {
	}

	public String getMyPackage() {
		return null;
	}

	public boolean isLeader() {
		return false;
	}

	protected void onReceivedOtherData(Bundle bundle) {
	}

	protected void fillCapabilities(Bundle bundle) {
	}
}
