package toolkit.harness;

/**
 * Start of the EPIP export: writes an EPIP store as a sharded NeTEx zip. Usage: {@link EpipDbToZip#USAGE}.
 */
public final class EpipDbToXml {
    private EpipDbToXml() {}

    public static void main(String[] args) throws Exception {
        DbToZip.driverMain(EpipDbToZip.TAG, args, EpipDbToZip.USAGE, EpipDbToZip.flags(), EpipDbToZip::setup);
    }
}
