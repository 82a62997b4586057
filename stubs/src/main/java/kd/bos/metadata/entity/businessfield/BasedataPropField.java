// Stand-in of the platform: the base data property field (a class token for tree options).
package kd.bos.metadata.entity.businessfield;

public class BasedataPropField {
}
