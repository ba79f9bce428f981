-- 004_formplugin's tables on the embedded database (the host runs every part's schema.sql).
create table t_ap_finapplanentry (fentryid bigint primary key, fid bigint, fplansettledamt decimal(23,10) default 0);
create table t_ap_settlerecord (fid bigint primary key, forgid bigint, fmainbillentryid bigint, ftotalsettleamt decimal(23,10) default 0);
create table t_ap_settlerecordentry (fentryid bigint primary key, fid bigint, fbillentryid bigint, fsettleamt decimal(23,10) default 0);
