/*
 * Checks the model registry's scan of the generated model classes: the list's size, its order by
 * simple name, lookup by simple name including one alias, and a negative answer for an
 * unregistered name.
 */
package toolkit.model;

import java.util.List;

import noi.netex.model.DataManagedObjectStructure;
import noi.netex.model.StopPlace;
import toolkit.test.Check;

public final class ModelRegistryTest {

    private ModelRegistryTest() {}

    /** The scan finds the generated entities, sorted by simple name, with the DataManagedObject alias. */
    public static void testScanOfGeneratedModel() {
        List<Class<?>> cs = ModelRegistry.classes();
        Check.that(cs.size() > 1000, "entity classes found: " + cs.size());
        // Each adjacent pair is compared, so n classes give n-1 checks; equal simple names still
        // pass, since the check is <= 0.
        for (int i = 1; i < cs.size(); i++) {
            Check.that(cs.get(i - 1).getSimpleName().compareTo(cs.get(i).getSimpleName()) <= 0, "sorted at " + i);
        }
        Check.equals(StopPlace.class, ModelRegistry.classForName("StopPlace"), "StopPlace");
        Check.equals(DataManagedObjectStructure.class, ModelRegistry.classForName("DataManagedObject"), "alias");
        Check.that(!ModelRegistry.isRegistered("NoSuchThing"), "unknown name");
    }
}
