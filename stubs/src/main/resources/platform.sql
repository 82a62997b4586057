-- Stands in for the platform's database: the plainest tables that the platform's stand-in reads
-- and writes. Run once when the in-memory database is first opened.

-- Form layouts. fdata is the layout (the "formmeta" map) as JSON; fentityid names the entity design
-- the layout is built on; fmasterid is the base layout an extension or other layout derives from.
create table t_meta_formdesign (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fname varchar(200),
    fmasterid varchar(36),
    finheritpath varchar(1000),
    fbizappid varchar(36),
    fmodeltype varchar(50),
    fisv varchar(50),
    fentityid varchar(36),
    fdata clob,
    fmodifydate timestamp,
    fmodifierid varchar(36),
    fmergeversion varchar(50)
);

-- Names of a layout in other languages: fdata is a JSON map of item id to name.
create table t_meta_formdesign_l (
    fid varchar(36),
    flocaleid varchar(20),
    fname varchar(200),
    fdata clob
);

-- Entity designs. fdata is the entity ("entitymeta" map) as JSON; fversion changes on every save.
create table t_meta_entitydesign (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fisv varchar(50),
    fmodeltype varchar(50),
    fdata clob,
    fversion bigint default 0
);

-- The form list the platform queries by entity name.
create view bos_formmeta as
    select fid as id, fnumber as number, fname as name, fmodeltype as modeltype, fbizappid as bizappid
    from t_meta_formdesign;

create table t_meta_bizapp (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fname varchar(200)
);

-- Which app and unit a form belongs to.
create table bos_devportal_unitrelform (
    id varchar(36),
    bizapp varchar(36),
    bizunit varchar(36),
    form varchar(36)
);

create table t_sec_user (
    fid bigint primary key,
    fnumber varchar(100),
    fname varchar(200),
    fthemeid bigint,
    fthemenum varchar(100)
);

create table t_perm_userperm (
    fuserid varchar(36),
    fformid varchar(100),
    fpermitemid varchar(36)
);

create table t_theme (
    fid bigint primary key,
    fnumber varchar(100),
    fname varchar(200),
    fcss clob
);

create table t_bas_billtype (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fbillformid varchar(100)
);

-- The form rule action types and what each can be raised by.
create table t_meta_ruleactiontype (
    fid varchar(100) primary key,
    fname varchar(200),
    ffieldchanged boolean,
    finitialized boolean,
    fitemadded boolean
);

-- The platform's function types: fsettingformid is the form that sets one up, if any.
create table t_meta_functiontype (
    fid varchar(100) primary key,
    fname varchar(200),
    fcategory varchar(100),
    fsettingformid varchar(100)
);

create table t_log_app (
    fid bigint auto_increment primary key,
    fuserid bigint,
    fbizappid varchar(36),
    fbizobjid varchar(100),
    forgid bigint,
    foptime timestamp,
    fclienttype varchar(50),
    fclientip varchar(50),
    fopname varchar(200),
    fopdesc varchar(500)
);

create table t_meta_log (
    fid bigint primary key,
    fformid varchar(36),
    fnumber varchar(100),
    flogtype varchar(20),
    fmetatype varchar(20),
    fcreatetime timestamp
);

create sequence seq_global_id start with 100000;
