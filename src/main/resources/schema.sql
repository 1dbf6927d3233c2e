-- Tables that the upgrade services touch, in their plainest form.
create table t_bd_invoicetype (fid bigint primary key, fnumber varchar(50), fname varchar(100));
create table t_tctb_custom_datasource (fid bigint primary key, fformentity varchar(100));
create table t_tctrc_element_verify (fid bigint primary key);
create table t_tctrc_element_verify_e (fentryid bigint primary key, fid bigint, fseq int, fjson_tag varchar);
create table t_tctrc_risk_sampling (fid bigint primary key);
create table t_tctrc_risk_sampling_e (fentryid bigint primary key, fid bigint, fseq int, fjson_tag varchar);
create table t_tctrc_result_records (fid bigint primary key, fjson_tag varchar, ftext varchar);
create table t_tdm_element_info (fid bigint primary key, fnumber varchar(50), fjson_tag varchar, fformula varchar,
    ftaxtype bigint, fbottom char(1) default '0', fpreset char(1) default '0');
create table t_tdm_element_info_l (fid bigint, flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));
create table t_tctrc_risk_definition (fid bigint primary key, fjson varchar, frisktype varchar(10), ftaxtype varchar(255),
    felement bigint, fpreset char(1) default '0');
create table t_tctrc_risk_definition_e (fentryid bigint primary key, fid bigint, fseq int, fjson_tag varchar);
create table t_tctrc_taxtypemul (fpkid bigint primary key, fid bigint, fbasedataid bigint);
create table t_tctrc_risk_run_result (fid bigint primary key, frisk bigint, fjson varchar);
create table t_tctrc_risk_assign (fid bigint primary key);
create table t_tctrc_sharingplan (fentryid bigint primary key, fid bigint, fseq int);
create table t_tctrc_sharingplan_orgs (fdetailid bigint primary key, fentryid bigint, fseq int, forgid bigint);
create table t_tctrc_sharingplan_sub (fdetailid bigint primary key, fentryid bigint, fseq int);
create table t_tctrc_sharingplan_sub_o (fpkid bigint primary key, fdetailid bigint, fbasedataid bigint);
