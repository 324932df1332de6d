package galriren;

/**
 * A relocation with an addend.
 */
public interface AddendReferenceInfo extends ReferenceInfo {

    long getAddend();
}
