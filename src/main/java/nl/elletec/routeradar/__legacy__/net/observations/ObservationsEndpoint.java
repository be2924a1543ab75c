package nl.elletec.routeradar.__legacy__.net.observations;

import d.b.f;
import d.b.k;
import d.b.o;
import d.b.s;

import java.util.List;

/**
 * All calls carry the MAC authorization header. The uid path segment is filled in by the caller.
 */
public interface ObservationsEndpoint {

	@f(a = "users/{uid}/observations")
	@k(a = "Authorization: MAC")
	d.b_2<List<Observation>> fetch(@s(a = "uid") String uid);
	
	@k(a = "Authorization: MAC")
	@o(a = "users/{uid}/observations")
	d.b_2<Observation> create(@s(a = "uid") String uid, @d.b.a_2 Observation observation);

}
