// Stand-in of the platform: a sub page that merges its data model into the entity.
package kd.bos.newdevportal.entity;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IEntityDesignerMergeModel {
    Map<String, Object> mergeModel(IDataModel model, Map<String, Object> mainEntity, Map<String, Object> entityMeta);
}
