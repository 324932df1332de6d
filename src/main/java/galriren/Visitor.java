/*
 * Double dispatch over the ELF model. Each element's accept calls the overload for its own
 * concrete class, so one implementation handles every kind of element in one place: the image,
 * segments, symbols, relocations and each kind of section. ElfWriteException carries IOExceptions
 * out of these void methods.
 */
package galriren;

/**
 * One visit for each concrete element of the ELF model.
 */
public interface Visitor {

    void visit(ElfImage image);

    void visit(NodeEntry segment);

    void visit(RawSegment segment);

    void visit(Symbol symbol);

    void visit(Reference reference);

    void visit(AddendReference reference);

    void visit(DataNode section);

    void visit(StringNode section);

    void visit(LinkNode section);

    void visit(HeaderNode section);

    void visit(ExtraNode section);

    void visit(NoBitsSection section);

    void visit(HashSection section);

    void visit(VersionSymbolSection section);

    void visit(DynamicSection section);

    void visit(VersionNeedSection section);
}
