-- Tables and columns that the upgrade handlers' SQL reads and writes.
create table t_ap_invoice (fid bigint primary key, fissuedate timestamp, finvoicetype varchar(50), finvoicetypeid bigint default 0);
create table t_ap_finapbill (fid bigint primary key, fbizdate timestamp, fbillstatus varchar(1), fbookdate timestamp, fsourcebilltype varchar(50) default ' ', fbillno varchar(50) default ' ', forgid bigint default 0, fcreatetime timestamp);
create table t_ap_busbill (fid bigint primary key, forgid bigint, fbizdate timestamp, fbillstatus varchar(1), fbookdate timestamp);
create table t_ap_busbillentry (fentryid bigint primary key, fid bigint, fisallocate varchar(1) default '0', fintercostamt decimal(23,10) default 0, flocalamt decimal(23,10) default 0);
create table t_ap_busbillentry_e (fentryid bigint primary key, fid bigint, fallocatedamt decimal(23,10) default 0, funallocatedamt decimal(23,10) default 0);
create table t_ap_finapbilldetailentry (fentryid bigint primary key, fid bigint, fisallocate varchar(1) default '0', fintercostamt decimal(23,10) default 0, famountbase decimal(23,10) default 0, fsettledamt decimal(23,10) default 0, fsourcebillid varchar(50) default ' ', fsourcebillentryid varchar(50) default ' ');
create table t_ap_finapbilldetailentry_e (fentryid bigint primary key, fid bigint, fallocatedamt decimal(23,10) default 0, funallocatedamt decimal(23,10) default 0, fsrcbillid bigint default 0, fsrcbillentryid bigint default 0);
create table t_ap_finapbillinventry (fentryid bigint primary key, fid bigint, finvid bigint, fcurrencyid bigint default 0);
create table t_cal_calpolicy (fid bigint primary key, fsupporttaxamt varchar(1) default '0');
create table t_cal_costaccount (fid bigint primary key, fcalorgid bigint, fismainaccount varchar(1), fcalpolicyid bigint);
create table t_cal_feerecordentry (fentryid bigint primary key, fbillentryid bigint, fbilltypeid varchar(30), fshareamount decimal(23,10) default 0);
create table t_cal_costesbillexpense (fentryid bigint primary key, festimateamount decimal(23,10) default 0, festimatetaxamount decimal(23,10) default 0);
