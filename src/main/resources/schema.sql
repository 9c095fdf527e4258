-- Tables that the module's SQL uses (only the columns it uses).

-- 第三方单据业务编码唯一性检查：一个编码只记一次
create table T_ER_UNIQUE_CHECK (
    FID bigint primary key,
    FBILLNO varchar(255),
    FTRDBIZNO varchar(255),
    FENTITYTYPE varchar(100),
    FCREATETIME timestamp,
    FBILLID bigint,
    constraint UK_ER_UNIQUE_CHECK_TRDBIZNO unique (FTRDBIZNO)
);
CREATE TABLE t_er_repayrecentry (frecbillid BIGINT);
