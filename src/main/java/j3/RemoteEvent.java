/*
 * Value holder that groups, under one w_2 snapshot version, changes and mismatches keyed by
 * Integer, document updates keyed by g3.l_2, and a set of resolved limbo document keys. The
 * constructor stores each argument as given and the getters hand the same references back, so
 * there is no other logic. toString exists only to print all five parts.
 */
package j3;

import f3.c0_2;

import g3.w_2;

import java.util.Map;
import java.util.Set;

public final class RemoteEvent {

    private final w_2 snapshotVersion;

    private final Map<Integer, S_2> targetChanges;

    private final Map<Integer, c0_2> targetMismatches;

    private final Map<g3.l_2, g3.s_2> documentUpdates;

    private final Set<g3.l_2> resolvedLimboDocuments;

    public RemoteEvent(
            w_2 snapshotVersion,
            Map<Integer, S_2> targetChanges,
            Map<Integer, c0_2> targetMismatches,
            Map<g3.l_2, g3.s_2> documentUpdates,
            Set<g3.l_2> resolvedLimboDocuments) {
        // The maps and set are kept by reference with no copy or null check. A caller that changes
        // a collection after construction changes what the getters return, and a null argument
        // comes back as null.
        this.snapshotVersion = snapshotVersion;
        this.targetChanges = targetChanges;
        this.targetMismatches = targetMismatches;
        this.documentUpdates = documentUpdates;
        this.resolvedLimboDocuments = resolvedLimboDocuments;
    }

    public Map<g3.l_2, g3.s_2> getDocumentUpdates() {
        return documentUpdates;
    }

    public Set<g3.l_2> getResolvedLimboDocuments() {
        return resolvedLimboDocuments;
    }

    public w_2 getSnapshotVersion() {
        return snapshotVersion;
    }

    public Map<Integer, S_2> getTargetChanges() {
        return targetChanges;
    }

    public Map<Integer, c0_2> getTargetMismatches() {
        return targetMismatches;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order. Each collection is rendered by its own toString,
        // so large maps produce long output.
        final StringBuilder sb = new StringBuilder("RemoteEvent{");
        sb.append("snapshotVersion=").append(snapshotVersion);
        sb.append(", targetChanges=").append(targetChanges);
        sb.append(", targetMismatches=").append(targetMismatches);
        sb.append(", documentUpdates=").append(documentUpdates);
        sb.append(", resolvedLimboDocuments=").append(resolvedLimboDocuments);
        sb.append('}');
        return sb.toString();
    }
}
