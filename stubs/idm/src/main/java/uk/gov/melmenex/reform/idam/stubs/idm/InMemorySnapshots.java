// A stand-in for IDM, the identity-management server: not IDM itself.
package uk.gov.melmenex.reform.idam.stubs.idm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.selfservice.core.ProcessStore;
import org.forgerock.selfservice.core.snapshot.SnapshotTokenConfig;
import org.forgerock.selfservice.core.snapshot.SnapshotTokenHandler;
import org.forgerock.selfservice.core.snapshot.SnapshotTokenHandlerFactory;

/**
 * Snapshot tokens and the process store, in memory. A token stands for a copy of the process state, and can be
 * handed in again, as a signed token could.
 */
public class InMemorySnapshots implements SnapshotTokenHandlerFactory, SnapshotTokenHandler, ProcessStore {
    private final Map<String, JsonValue> snapshots = new ConcurrentHashMap<>();
    private final Map<String, JsonValue> store = new ConcurrentHashMap<>();

    @Override
    public SnapshotTokenHandler get(SnapshotTokenConfig snapshotTokenConfig) {
        return this;
    }

    @Override
    public String generate(JsonValue state) {
        String token = UUID.randomUUID().toString();
        snapshots.put(token, state.copy());
        return token;
    }

    @Override
    public void validate(String snapshotToken) throws BadRequestException {
        validateAndExtractState(snapshotToken);
    }

    @Override
    public JsonValue validateAndExtractState(String snapshotToken) throws BadRequestException {
        JsonValue state = snapshots.get(snapshotToken);
        if (state == null) {
            throw new BadRequestException("Invalid token");
        }
        return state.copy();
    }

    @Override
    public void add(String key, JsonValue state) {
        store.put(key, state);
    }

    @Override
    public JsonValue remove(String key) {
        return store.remove(key);
    }
}
