-- apply changes
create table item (
  id                            uuid not null,
  name                          varchar(255),
  quantity                      integer,
  active                        boolean,
  due_date                      date,
  supplier_id                   uuid,
  constraint pk_item primary key (id)
);

create table permission (
  id                            uuid not null,
  permission                    varchar(255),
  constraint pk_permission primary key (id)
);

create table profile (
  id                            uuid not null,
  description                   varchar(80),
  constraint pk_profile primary key (id)
);

create table profile_permission (
  profile_id                    uuid not null,
  permission_id                 uuid not null,
  constraint pk_profile_permission primary key (profile_id,permission_id)
);

create table role (
  id                            uuid not null,
  description                   varchar(80),
  active                        boolean,
  constraint pk_role primary key (id)
);

create table role_profile (
  role_id                       uuid not null,
  profile_id                    uuid not null,
  constraint pk_role_profile primary key (role_id,profile_id)
);

create table users (
  id                            uuid not null,
  username                      varchar(255),
  constraint pk_users primary key (id)
);

create table users_role (
  users_id                      uuid not null,
  role_id                       uuid not null,
  constraint pk_users_role primary key (users_id,role_id)
);

alter table profile_permission add constraint fk_profile_permission_profile foreign key (profile_id) references profile (id) on delete restrict on update restrict;
create index ix_profile_permission_profile on profile_permission (profile_id);

alter table profile_permission add constraint fk_profile_permission_permission foreign key (permission_id) references permission (id) on delete restrict on update restrict;
create index ix_profile_permission_permission on profile_permission (permission_id);

alter table role_profile add constraint fk_role_profile_role foreign key (role_id) references role (id) on delete restrict on update restrict;
create index ix_role_profile_role on role_profile (role_id);

alter table role_profile add constraint fk_role_profile_profile foreign key (profile_id) references profile (id) on delete restrict on update restrict;
create index ix_role_profile_profile on role_profile (profile_id);

alter table users_role add constraint fk_users_role_users foreign key (users_id) references users (id) on delete restrict on update restrict;
create index ix_users_role_users on users_role (users_id);

alter table users_role add constraint fk_users_role_role foreign key (role_id) references role (id) on delete restrict on update restrict;
create index ix_users_role_role on users_role (role_id);

