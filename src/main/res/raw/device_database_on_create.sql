create table devices (_id integer primary key autoincrement, sn text, mac text, dbId integer, name text);
