-- Metadata of the platform for the designer scripts: a bill with a list and a mobile layout, a
-- second layout of its entity, a dynamic form, a layout of another developer.
insert into t_meta_entitydesign (fid, fnumber, fisv, fmodeltype, fversion, fdata) values ('ENT1', 'demo_bill', 'demo', 'BillFormModel', 1,
'{"Id":"ENT1","Key":"demo_bill","Isv":"demo","modelType":"BillFormModel","Items":[{"_Type_":"BillEntity","Id":"ENT1","Key":"demo_bill","Name":"Demo bill"},{"_Type_":"TextField","Id":"F1","Key":"billno","Name":"Bill no","ParentId":"ENT1"},{"_Type_":"DecimalField","Id":"F2","Key":"amount","Name":"Amount","ParentId":"ENT1"},{"_Type_":"MuliLangTextField","Id":"F4","Key":"remark","Name":"Remark","ParentId":"ENT1"},{"_Type_":"EntryEntity","Id":"EN1","Key":"entry","Name":"Entry","ParentId":"ENT1"},{"_Type_":"DecimalField","Id":"F3","Key":"qty","Name":"Qty","ParentId":"EN1"}]}');
insert into t_meta_formdesign (fid, fnumber, fname, fmasterid, finheritpath, fbizappid, fmodeltype, fisv, fentityid, fmodifydate, fmodifierid, fmergeversion, fdata) values ('FRM1', 'demo_bill', 'Demo bill', 'FRM1', 'FRM1', 'APP1', 'BillFormModel', 'demo', 'ENT1', timestamp '2026-01-01 00:00:00', '1', 'v1',
'{"Id":"FRM1","Key":"demo_bill","Isv":"demo","EntityId":"ENT1","ModelType":"BillFormModel","Items":[{"_Type_":"BillFormAp","Id":"FRM1","Key":"demo_bill","Name":"Demo bill","ListMeta":{"Id":"LST1","ModelType":"ListModel","Items":[{"_Type_":"ListFormAp","Id":"LST1","Key":"list"},{"_Type_":"ListColumnAp","Id":"LC1","Key":"billno","ListFieldId":"billno","ParentId":"LST1"}]},"MobMeta":{"Id":"MOB1","ModelType":"MobileBillFormModel","Items":[{"_Type_":"MobileFormAp","Id":"MOB1","Key":"mob"}]}},{"_Type_":"FieldAp","Id":"FA1","Key":"billno","FieldId":"F1","ParentId":"FRM1"},{"_Type_":"EntryAp","Id":"EA1","Key":"entryap","EntryId":"EN1","ParentId":"FRM1"},{"_Type_":"FieldAp","Id":"FA2","Key":"qty","FieldId":"F3","ParentId":"EA1"}]}');
insert into t_meta_formdesign (fid, fnumber, fname, fmasterid, finheritpath, fbizappid, fmodeltype, fisv, fentityid, fdata) values ('FRM2', 'demo_bill_l2', 'Demo bill 2', 'FRM1', 'FRM1,FRM2', 'APP1', 'BillFormModel', 'demo', 'ENT1',
'{"Id":"FRM2","Key":"demo_bill_l2","Isv":"demo","EntityId":"ENT1","ModelType":"BillFormModel","Items":[{"_Type_":"BillFormAp","Id":"FRM2","Key":"demo_bill_l2","Name":"Demo bill 2"},{"_Type_":"FieldAp","Id":"FB1","Key":"billno","FieldId":"F1","ParentId":"FRM2"}]}');
insert into t_meta_entitydesign (fid, fnumber, fisv, fmodeltype, fversion, fdata) values ('DENT1', 'demo_dyn', 'demo', 'DynamicFormModel', 1,
'{"Id":"DENT1","Key":"demo_dyn","Isv":"demo","modelType":"DynamicFormModel","Items":[{"_Type_":"MainEntity","Id":"DENT1","Key":"demo_dyn","Name":"Demo dialog"},{"_Type_":"TextField","Id":"D1","Key":"title","Name":"Title","ParentId":"DENT1"}]}');
insert into t_meta_formdesign (fid, fnumber, fname, fmasterid, finheritpath, fbizappid, fmodeltype, fisv, fentityid, fdata) values ('DYN1', 'demo_dyn', 'Demo dialog', 'DYN1', 'DYN1', 'APP1', 'DynamicFormModel', 'demo', 'DENT1',
'{"Id":"DYN1","Key":"demo_dyn","Isv":"demo","EntityId":"DENT1","ModelType":"DynamicFormModel","Items":[{"_Type_":"FormAp","Id":"DYN1","Key":"demo_dyn","Name":"Demo dialog"},{"_Type_":"FieldAp","Id":"DA1","Key":"title","FieldId":"D1","ParentId":"DYN1"}]}');
insert into t_meta_formdesign (fid, fnumber, fname, fmasterid, finheritpath, fbizappid, fmodeltype, fisv, fentityid, fdata) values ('ISV1', 'other_bill', 'Other bill', 'ISV1', 'ISV1', 'APP1', 'DynamicFormModel', 'other', 'DENT1',
'{"Id":"ISV1","Key":"other_bill","Isv":"other","EntityId":"DENT1","ModelType":"DynamicFormModel","Items":[{"_Type_":"FormAp","Id":"ISV1","Key":"other_bill","Name":"Other bill","Isv":"other"}]}');
insert into t_meta_formdesign_l (fid, flocaleid, fname, fdata) values ('FRM1', 'en_US', 'Demo bill (en)', '{"FRM1":"Demo bill (en)","FA1":"Bill number"}');
insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'demo_app', 'Demo app');
insert into t_meta_bizapp (fid, fnumber, fname) values ('APPIDE', 'ide', 'Developer portal');
insert into bos_devportal_unitrelform (id, bizapp, bizunit, form) values ('R1', 'APP1', 'U1', 'FRM1');
insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', 'Administrator');
insert into t_sec_user (fid, fnumber, fname) values (2, 'bob', 'Bob');
insert into t_perm_userperm (fuserid, fformid, fpermitemid) values ('1', 'bos_devn_appdetail', '4715a0df000000ac');
insert into t_theme (fid, fnumber, fname, fcss) values (1, 'blue', 'Blue', '.kd-header{color:blue}');
insert into t_theme (fid, fnumber, fname, fcss) values (2, 'red', 'Red', '.kd-header{color:red}');
insert into t_bas_billtype (fid, fnumber, fbillformid) values ('BT1', 'demo_bt', 'demo_bill');
insert into t_meta_ruleactiontype (fid, fname, ffieldchanged, finitialized, fitemadded) values ('SetVisible', 'Set visible', true, true, true);
insert into t_meta_ruleactiontype (fid, fname, ffieldchanged, finitialized, fitemadded) values ('SetValue', 'Set value', true, false, false);
insert into t_meta_functiontype (fid, fname, fcategory, fsettingformid) values ('SUM', 'Sum', 'math', null);
insert into t_meta_functiontype (fid, fname, fcategory, fsettingformid) values ('IFF', 'If', 'logic', 'bos_func_iff');
