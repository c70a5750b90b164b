package toolkit.transform.epip;

import java.util.LinkedHashMap;
import java.util.Map;

import noi.netex.model.DirectionRefStructure;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.text.Mls;

import toolkit.harness.Ensemble;
import toolkit.model.NetexUtils;

/**
 * Infers a {@code Direction} for every {@code ServiceJourneyPattern} that states only its
 * {@code DirectionType}: the pattern gets a {@code DirectionRef} to one Direction per direction
 * type, minted in the generator codespace.
 */
public final class Direction {

    private Direction() {}

    /**
     * The operation and the Directions it minted. {@code inferred} is filled while {@code op}
     * runs, keyed by Direction id, so it is complete only once every pattern has been seen.
     */
    public record InferDirections(Ensemble.Operation op, Map<String, noi.netex.model.Direction> inferred) {}

    /**
     * An operation on {@code ServiceJourneyPattern}s: one with a {@code DirectionType} and no
     * {@code DirectionRef} is given a ref to the Direction of that type (e.g.
     * {@code OPENOV:Direction:outbound}), which is added to {@code inferred()}. Returns true only
     * when it set a ref.
     */
    public static InferDirections inferDirectionsOp(GeneratorDefaults gd) {
        Map<String, noi.netex.model.Direction> inferred = new LinkedHashMap<>();
        Ensemble.Operation op = obj -> {
            ServiceJourneyPattern sjp = (ServiceJourneyPattern) obj;
            if (sjp.getDirectionType() == null || sjp.getDirectionRef() != null) {
                return false;
            }
            String type = sjp.getDirectionType().value();
            String id = NetexUtils.getId(gd.codespace(), noi.netex.model.Direction.class, type);
            inferred.computeIfAbsent(id, k -> {
                noi.netex.model.Direction d = new noi.netex.model.Direction();
                d.setId(k);
                d.setVersion(gd.version());
                d.setName(Mls.of(type));
                d.setDirectionType(sjp.getDirectionType());
                return d;
            });
            sjp.setDirectionRef(NetexUtils.getFakeRef(id, DirectionRefStructure.class, gd.version()));
            return true;
        };
        return new InferDirections(op, inferred);
    }
}
