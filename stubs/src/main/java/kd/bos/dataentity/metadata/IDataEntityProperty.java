// Stand-in of the host platform: a field of an entity's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    /** The field's column. */
    String getAlias();

    /** The entity that a basedata field points at; null for other fields. */
    String getBaseEntityName();
}
