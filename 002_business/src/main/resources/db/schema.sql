-- Tables and columns named by the raw SQL of GuaranteeUpgradeService and
-- GuaranteeUseUpgradeService (route DBRouteConst.TMC); nothing else.

CREATE TABLE t_gm_guarcontract (
  fid                BIGINT NOT NULL PRIMARY KEY,
  fguaranteetype     VARCHAR(50),
  fguaranteeorgid    BIGINT,
  fguaranteeorgtext  VARCHAR(255),
  freguaranteetype   VARCHAR(50),
  fguaranteedorgid   BIGINT,
  fguaranteedorgtext VARCHAR(255),
  famount            DECIMAL(23,10)
);

CREATE TABLE t_gm_guaranteeapply (
  fid                BIGINT NOT NULL PRIMARY KEY,
  fguaranteetype     VARCHAR(50),
  fguaranteeorgid    BIGINT,
  fguaranteeorgtext  VARCHAR(255),
  freguaranteetype   VARCHAR(50),
  fguaranteedorgid   BIGINT,
  fguaranteedorgtext VARCHAR(255),
  famount            DECIMAL(23,10)
);

-- entry_guaranteeorg rows; fid is the parent bill id (contract or apply).
CREATE TABLE t_gm_guarantee_entry (
  fid               BIGINT NOT NULL,
  fentryid          BIGINT NOT NULL PRIMARY KEY,
  fseq              INT,
  fguaranteetype    VARCHAR(50),
  fguaranteeorgid   BIGINT,
  fguaranteeorgtext VARCHAR(255),
  fgratio           DECIMAL(23,10),
  fgamount          DECIMAL(23,10)
);

-- entry_guaranteedorg rows; fid is the parent bill id (contract or apply).
CREATE TABLE t_gm_guaranteed_entry (
  fid                BIGINT NOT NULL,
  fentryid           BIGINT NOT NULL PRIMARY KEY,
  fseq               INT,
  freguaranteetype   VARCHAR(50),
  fguaranteedorgid   BIGINT,
  fguaranteedorgtext VARCHAR(255),
  fgratio            DECIMAL(23,10),
  fgamount           DECIMAL(23,10)
);

CREATE TABLE t_gm_guaranteeuse (
  fid           BIGINT NOT NULL PRIMARY KEY,
  fgsrcbilltype VARCHAR(100),
  fgsrcbillid   BIGINT,
  fgdebtorg     BIGINT
);
