create table filetrans(
    action varchar(20),
    tradeSn varchar(64) not null primary key,
    fileName varchar(512),
    fileSize bigint,
    filePath varchar(512),
    code varchar(20),
    msg varchar(200),
    randomPwd varchar(512),
    signData varchar(512),
    hashData varchar(512),
    t_bankFtp int,
    t_corpFtp int,
    t_process int,
    strTime timestamp,
    endTime timestamp
);
