-- apply changes
create table item (
  id                            varchar(40) not null,
  name                          varchar(255),
  quantity                      integer,
  active                        int default 0,
  due_date                      date,
  supplier_id                   varchar(40),
  constraint pk_item primary key (id)
);

create table permission (
  id                            varchar(40) not null,
  permission                    varchar(255),
  constraint pk_permission primary key (id)
);

create table profile (
  id                            varchar(40) not null,
  description                   varchar(80),
  constraint pk_profile primary key (id)
);

create table profile_permission (
  profile_id                    varchar(40) not null,
  permission_id                 varchar(40) not null,
  constraint pk_profile_permission primary key (profile_id,permission_id),
  foreign key (profile_id) references profile (id) on delete restrict on update restrict,
  foreign key (permission_id) references permission (id) on delete restrict on update restrict
);

create table role (
  id                            varchar(40) not null,
  description                   varchar(80),
  active                        int default 0,
  constraint pk_role primary key (id)
);

create table role_profile (
  role_id                       varchar(40) not null,
  profile_id                    varchar(40) not null,
  constraint pk_role_profile primary key (role_id,profile_id),
  foreign key (role_id) references role (id) on delete restrict on update restrict,
  foreign key (profile_id) references profile (id) on delete restrict on update restrict
);

create table users (
  id                            varchar(40) not null,
  username                      varchar(255),
  constraint pk_users primary key (id)
);

create table users_role (
  users_id                      varchar(40) not null,
  role_id                       varchar(40) not null,
  constraint pk_users_role primary key (users_id,role_id),
  foreign key (users_id) references users (id) on delete restrict on update restrict,
  foreign key (role_id) references role (id) on delete restrict on update restrict
);

