/*
 * Adds no members to Interner; StringNode.stringAt takes this type and casts its results to
 * byte[].
 */
package galriren;

public interface ByteInterner extends Interner {

}
