// Stand-in of the platform: the kinds of metadata that can be read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
