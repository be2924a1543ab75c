/*
 * Maps each persistence request on a User to the operation that performs it, choosing by the
 * user's state; states without a case get null, and no list syncer is offered.
 */
package nl.elletec.routeradar.__legacy__.net.users;

import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.FetchOperation;
import com.zaltaro.model.content.ModelEntity;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class UserItemFactory extends PreferenceAwareModelItem	 {

    @Override
    public FetchOperation createFetchOperation(ModelEntity modelEntity) {
        return new FetchUserOperation((User) modelEntity);
    }

    @Override
    public SaveOperation createSaveOperation(ModelEntity modelEntity) {
        User user = (User) modelEntity;
        // New users are created, changed users are updated
        switch (user.getState()) {
            case NEW:
                return new CreateUserOperation(user);
            case DIRTY:
                return new UpdateUserOperation(user);
        }
        return null;
    }

    @Override
    public DestroyOperation createDestroyOperation(ModelEntity modelEntity) {
        User user = (User) modelEntity;
        // DIRTY and CLEAN users both exist on the server and can be deleted; a NEW user falls
        // through to null.
        switch (user.getState()) {
            case DIRTY:
            case CLEAN:
                return new DeleteUserOperation(user);
        }
        return null;
    }
    @Override
    public ListFetchOperation createSyncer(boolean forcedRefresh) {
        return null;
    }
}
