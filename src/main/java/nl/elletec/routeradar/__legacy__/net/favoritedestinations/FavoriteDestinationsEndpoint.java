package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import d.b.f;
import d.b.k;
import d.b.o;
import d.b.p;
import d.b.s;

import java.util.List;

public interface FavoriteDestinationsEndpoint {
    /**
     * All calls are signed with MAC authorization.
     */
    @f(a = "users/{uid}/destinations")
    @k(a = "Authorization: MAC")
    d.b_2<List<FavoriteDestination>> fetch(
            @s(a = "uid") final String uid);

    @o(a = "users/{uid}/destinations")
    @k(a = "Authorization: MAC")
    d.b_2<FavoriteDestination> create(
            @s(a = "uid") final String uid,
            @d.b.a_2 final FavoriteDestination favoriteDestination);

    /**
     * The fdid in the path picks the destination to replace.
     */
    @p(a = "users/{uid}/destinations/{fdid}")
    @k(a = "Authorization: MAC")
    d.b_2<FavoriteDestination> update(
            @s(a = "uid") final String uid,
            @s(a = "fdid") final String favoriteDestinationId,
            @d.b.a_2 final FavoriteDestination favoriteDestination);

    @d.b.b_2(a = "users/{uid}/destinations/{fdid}")
    @k(a = "Authorization: MAC")
    d.b_2<FavoriteDestination> delete(
            @s(a = "uid") final String uid,
            @s(a = "fdid") final String favoriteDestinationId);
}
