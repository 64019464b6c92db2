#!/bin/sh
# Запуск программы: рабочая папка - bin/, списки плагинов в ../etc, журналы в ../logs, библиотеки в ../lib
cd "$(dirname "$0")" || exit 1
mkdir -p ../logs
exec java -Djava.util.logging.config.file=logging.properties -cp "../lib/*" ru.evnozo.cf2.Application "$@"
