/*
 * Model-item base whose fetch becomes a cancellation with no operation while navigation is active,
 * and a normal fetch otherwise.
 */
package nl.elletec.routeradar.net.api.model;

import com.zaltaro.model.content.impl.ModelItemImpl;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;

public abstract class RouteradarModelItemImpl extends ModelItemImpl {
	@Override
	public void fetch() {
		if (RouteradarApplication.isNavigationActive()) {
			didCancelOperation(null);
		} else {
			super.fetch();
		}
	}
}
